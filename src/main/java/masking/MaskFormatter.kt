package masking

/**
 * Formats text by a mask: `#` takes a digit, `A` a letter, `*` any character; every other mask
 * character is a literal that is inserted where it stands (an input character equal to it is taken
 * as that literal). Input characters that do not fit the next slot are skipped; formatting stops at
 * the end of the input or of the mask.
 */
class MaskFormatter(private val mask: String) {

    fun formatString(value: String): FormattedString {
        val out = StringBuilder()
        var i = 0
        for (m in mask) {
            if (i >= value.length) break
            if (isSlot(m)) {
                while (i < value.length && !fits(m, value[i])) i++
                if (i < value.length) out.append(value[i++])
            } else {
                out.append(m)
                if (value[i] == m) i++
            }
        }
        return FormattedString(out.toString())
    }

    private fun isSlot(m: Char) = m == '#' || m == 'A' || m == '*'

    private fun fits(m: Char, c: Char) = when (m) {
        '#' -> c.isDigit()
        'A' -> c.isLetter()
        else -> true
    }

    class FormattedString(private val text: String) {
        fun asString(): String = text
    }
}
