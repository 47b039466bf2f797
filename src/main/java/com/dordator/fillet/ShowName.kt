package com.dordator.fillet

// Things we can show
enum class ShowName {
        /**
         * Each constant names one kind of item that can be shown.
         */
        Vendor, Ingredient
}
