package model

/**
 * A GS1 application identifier: [code] of [codeLength] characters, followed by up to [maxDataLength]
 * characters of data. A variable-length element may end early at a group separator.
 */
class BarcodeElement(
    val code: String,
    val name: String,
    val codeLength: Int,
    val type: Type,
    val maxDataLength: Int,
    variable: Boolean
) {
    val hasGroupSeparator = variable
    val isVariableLength = variable
    var decimals = 0

    enum class Type { Numeric, AlphaNumeric }
}
