/*
 * Builds vCard 3.0 text with CRLF line endings from a contact. The name is escaped and split at
 * its last space into family and given parts.
 */
package app.ios.wda

internal fun toVCard(contact: Contact): String {
    val name = contact.name
        .replace("\\", "\\\\")
        .replace(",", "\\,")
        .replace(";", "\\;")
    // "Ana Maria Lee" gives family Lee and given Ana Maria; a one-word name leaves family empty.
    val space = name.lastIndexOf(' ')
    val family = if (space == -1) "" else name.substring(space + 1)
    val given = if (family.isEmpty()) name else name.substring(0, space)
    return buildString {
        append("BEGIN:VCARD\r\n")
        append("VERSION:3.0\r\n")
        append("N:$family;$given;;;\r\n")
        append("FN:$name\r\n")
        contact.phone?.let { append("TEL;TYPE=CELL:$it\r\n") }
        contact.email?.let { append("EMAIL;TYPE=INTERNET:$it\r\n") }
        append("END:VCARD\r\n")
    }
}
