package sorting

/**
 * A row of the property selection list: [name] is the property key, [title] its text, [iconRes]
 * and [color] its icon and tint, [countLabel] how many of the listed items have it.
 */
class PropertyFilter(
    val name: String,
    val title: String,
    val iconRes: Int,
    val color: Int?,
    var countLabel: String
)
