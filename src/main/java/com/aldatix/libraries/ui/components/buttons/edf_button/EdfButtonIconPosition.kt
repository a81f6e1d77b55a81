package com.aldatix.libraries.ui.components.buttons.edf_button

/** Where EdfButton shows its icon. */
enum class EdfButtonIconPosition {
    IconOnly
}
