package visuals

/** Something shown as a banner image of the slider. */
interface Visual {
    val visualUrl: String?
}
