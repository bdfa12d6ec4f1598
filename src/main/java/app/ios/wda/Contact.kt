package app.ios.wda

/** An address-book entry to add to a simulator. */
data class Contact(
    val name: String,
    val phone: String? = null,
    val email: String? = null,
)
