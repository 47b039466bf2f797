package common

import android.graphics.Bitmap
import android.widget.ImageView
import com.android.volley.Response
import com.android.volley.toolbox.ImageRequest
import com.dordator.fillet.FilletRequest
import com.dordator.fillet.headers

/**
 * An image request with the headers of the app's other requests (the organization's, when set).
 */
class AuthImageRequest(
    url: String,
    override val organizationID: String?,
    listener: Response.Listener<Bitmap>,
    maxWidth: Int,
    maxHeight: Int,
    scaleType: ImageView.ScaleType,
    decodeConfig: Bitmap.Config,
    errorListener: Response.ErrorListener
) : ImageRequest(url, listener, maxWidth, maxHeight, scaleType, decodeConfig, errorListener), FilletRequest {
    override fun getHeaders(): MutableMap<String, String> = headers()
}
