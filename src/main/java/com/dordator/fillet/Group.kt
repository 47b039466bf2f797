/*
 * Group passes its JSON object straight to NameableEntity's constructor and adds nothing of its
 * own.
 */
package com.dordator.fillet

import org.json.JSONObject

abstract class Group(jsonObject: JSONObject) : NameableEntity(jsonObject)
