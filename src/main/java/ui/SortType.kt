package ui

/** A row of the selection dialogs (DialogManager.showSelection*). */
interface SortType {
    val selectionCode: String?
    val selectionName: String?
    val contentColor: Int?
}
