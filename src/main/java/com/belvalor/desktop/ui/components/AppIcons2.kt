/*
 * Holds stroke outlines for app icons as SVG path-data strings on a 24-unit grid, grouping the
 * strings of each icon into one IconPaths value. Every property is initialized when an AppIcons2
 * instance is constructed, so each instance builds all of its icons at once and exposes them as
 * read-only properties. Some icons pass circle(...) results in the same argument list as literal
 * path strings. Coordinates in the literal strings stay within 0..24.
 */
package com.belvalor.desktop.ui.components

/**
 * Stroke icon path data on a 24-unit grid, one [IconPaths] per icon.
 */
open class AppIcons2 {

    /**
     * The last string draws the diagonal from (3,3) to (21,21) across the mic. In the first
     * string, "M9 9v3" reaches (9,12), and the relative radius-3 arc then ends at (14.1,14.1).
     */
    val micOff = IconPaths(
        "M9 9v3a3 3 0 0 0 5.1 2.1",
        "M15 9.3V5a3 3 0 0 0-5.9-.6",
        "M19 11a7 7 0 0 1-1.3 4",
        "M5 11a7 7 0 0 0 11.1 5.7",
        "M12 18v4",
        "M3 3l18 18",
    )

    /**
     * "M3 6h18v12H3z" traces a rectangle from (3,6) right to x=21, down to y=18, back to x=3 and
     * closes. Each "h.01" string is a stroke only 0.01 long, so its visible size comes from the
     * stroke width, giving a key dot.
     */
    val keyboard = IconPaths(
        "M3 6h18v12H3z",
        "M7 10h.01",
        "M11 10h.01",
        "M15 10h.01",
        "M8 14h8",
    )

    /**
     * After "l8 3v6" the pen is at (20,11). The relative cubic then ends at (12,22), and the
     * shorthand curve mirrors it to (4,11) before V5 and z close back to (12,2).
     */
    val shield = IconPaths(
        "M12 2l8 3v6c0 5-3.4 9.4-8 11-4.6-1.6-8-6-8-11V5z",
    )

    val circleOval = IconPaths(
        circle(12f, 12f, 9f),
        "M9.5 9a2.5 3 0 0 1 5 0v6a2.5 3 0 0 1-5 0z",
    )

    /**
     * Shares its speaker string with volumeX. In that string, the pair "6 9" after the moveto is
     * an implicit lineto.
     */
    val volume2 = IconPaths(
        "M11 5 6 9H2v6h4l5 4z",
        "M15.5 8.5a5 5 0 0 1 0 7",
        "M19 5a10 10 0 0 1 0 14",
    )

    /**
     * Replaces the sound-wave arcs of volume2 with two crossing strokes, (23,9) to (17,15) and
     * (17,9) to (23,15).
     */
    val volumeX = IconPaths(
        "M11 5 6 9H2v6h4l5 4z",
        "M23 9l-6 6",
        "M17 9l6 6",
    )

    /**
     * Each string is one corner bracket. For example, the first runs from (3,8) up to (3,3), then
     * right to (8,3).
     */
    val maximize = IconPaths(
        "M3 8V3h5",
        "M21 8V3h-5",
        "M3 16v5h5",
        "M21 16v5h-5",
    )

    /**
     * Uses the same four corners as maximize with each bracket turned inward. For example, the
     * first runs from (8,3) down to (8,8), then left to (3,8).
     */
    val minimize = IconPaths(
        "M8 3v5H3",
        "M16 3v5h5",
        "M8 21v-5H3",
        "M16 21v-5h5",
    )

    val pictureInPicture = IconPaths(
        "M21 11V4H3v15h8",
        "M13 14h9v7h-9z",
    )

    val send = IconPaths(
        "M22 2 11 13",
        "M22 2l-7 20-4-9-9-4z",
    )

    val paperclip = IconPaths(
        "M21.4 11.1l-9.2 9.2a6 6 0 0 1-8.5-8.5l9.2-9.2a4 4 0 0 1 5.7 5.7l-9.2 9.2a2 2 0 0 1-2.8-2.8l8.5-8.5",
    )

    val smile = IconPaths(
        circle(12f, 12f, 10f),
        "M8 14s1.5 2 4 2 4-2 4-2",
        "M9 9h.01",
        "M15 9h.01",
    )

    val phone = IconPaths(
        "M22 16.92v3a2 2 0 0 1-2.18 2 19.79 19.79 0 0 1-8.63-3.07 19.5 19.5 0 0 1-6-6 19.79 19.79 0 0 1-3.07-8.67A2 2 0 0 1 4.11 2h3a2 2 0 0 1 2 1.72 12.84 12.84 0 0 0 .7 2.81 2 2 0 0 1-.45 2.11L8.09 9.91a16 16 0 0 0 6 6l1.27-1.27a2 2 0 0 1 2.11-.45 12.84 12.84 0 0 0 2.81.7A2 2 0 0 1 22 16.92z",
    )

    /**
     * The handset outline is split into two open pieces, so the slash "M22 2L2 22" crosses it.
     */
    val phoneOff = IconPaths(
        "M10.68 13.31a16 16 0 0 0 3.41 2.6l1.27-1.27a2 2 0 0 1 2.11-.45 12.84 12.84 0 0 0 2.81.7 2 2 0 0 1 1.72 2v3a2 2 0 0 1-2.18 2 19.79 19.79 0 0 1-8.63-3.07 19.42 19.42 0 0 1-3.33-2.67",
        "M5.34 10a19.79 19.79 0 0 1-3.07-8.63A2 2 0 0 1 4.11 2h3a2 2 0 0 1 2 1.72 12.84 12.84 0 0 0 .7 2.81 2 2 0 0 1-.45 2.11L8.09 9.91",
        "M22 2L2 22",
    )

    val mic = IconPaths(
        "M12 2a3 3 0 0 0-3 3v7a3 3 0 0 0 6 0V5a3 3 0 0 0-3-3z",
        "M19 10v2a7 7 0 0 1-14 0v-2",
        "M12 19v3",
        "M8 22h8",
    )

    private val stop = IconPaths("M6 6h12v12H6z")
    /**
     * Each circle is written as two half arcs, from (12,6) to (12,18) and back. A single arc whose
     * end equals its start draws nothing in SVG.
     */
    val target = IconPaths("M12 6a6 6 0 1 0 0 12a6 6 0 1 0 0-12z", "M12 10a2 2 0 1 0 0 4a2 2 0 1 0 0-4z")
    private val folder = IconPaths("M3 6h6l2 2h10v11H3z")
    private val scissors = IconPaths("M6 9a3 3 0 1 0 0-6a3 3 0 1 0 0 6z", "M6 21a3 3 0 1 0 0-6a3 3 0 1 0 0 6z", "M20 4L8.12 15.88", "M14.47 14.48L20 20", "M8.12 8.12L12 12")
    val pause = IconPaths("M6 4h4v16H6z", "M14 4h4v16h-4z")
    val trash = IconPaths("M3 6h18", "M8 6V4h8v2", "M19 6l-1 14H6L5 6", "M10 11v6", "M14 11v6")
    val pin = IconPaths("M12 17v5", "M9 10.8V4h6v6.8l3 3.2v3H6v-3z")
    val reply = IconPaths("M9 17l-5-5 5-5", "M4 12h11a5 5 0 0 1 5 5v2")
    /**
     * Mirrors reply across x=12, mapping each x to 24-x. For example, reply's M9 17 becomes M15
     * 17, and its h11 from x=4 becomes H9 from x=20.
     */
    val forward = IconPaths("M15 17l5-5-5-5", "M20 12H9a5 5 0 0 0-5 5v2")
    val copy = IconPaths("M9 9h12v12H9z", "M5 15H3V3h12v2")
    val edit = IconPaths("M12 20h9", "M16.5 3.5a2.1 2.1 0 0 1 3 3L7 19l-4 1 1-4z")
    val download = IconPaths("M21 15v6H3v-6", "M7 10l5 5 5-5", "M12 15V3")
    val file = IconPaths("M14 2H6v20h12V8z", "M14 2v6h6")
    val bellOff = IconPaths("M13.7 21a2 2 0 0 1-3.4 0", "M18.6 13A17 17 0 0 1 18 8a6 6 0 0 0-9.3-5", "M6.3 6.3A6 6 0 0 0 6 8c0 7-3 9-3 9h14", "M2 2l20 20")
    val users = IconPaths("M17 21v-2a4 4 0 0 0-4-4H5a4 4 0 0 0-4 4v2", circle(9f, 7f, 4f), "M23 21v-2a4 4 0 0 0-3-3.9", "M16 3.1a4 4 0 0 1 0 7.8")
    val calendar = IconPaths("M3 4h18v18H3z", "M16 2v4", "M8 2v4", "M3 10h18")
    val megaphone = IconPaths("M3 11v3l15 6V5z", "M18 8a3 3 0 0 1 0 6", "M8 16v3a2 2 0 0 0 4 0v-1")
    val gift = IconPaths("M20 12v10H4V12", "M2 7h20v5H2z", "M12 22V7", "M12 7H7.5a2.5 2.5 0 0 1 0-5C11 2 12 7 12 7z", "M12 7h4.5a2.5 2.5 0 0 0 0-5C13 2 12 7 12 7z")
    val panelRight = IconPaths("M3 3h18v18H3z", "M15 3v18")
    val crown = IconPaths("M2 18l2-12 5 5 3-7 3 7 5-5 2 12z")
    val clock = IconPaths(circle(12f, 12f, 10f), "M12 6v6l4 2")
    val checkCheck = IconPaths("M18 7 9.5 17 6 13", "M22 7l-8.5 10", "M2 13l3.5 4")
    val gamepad = IconPaths("M6 11h4", "M8 9v4", "M15 12h.01", "M18 10h.01", "M17.3 5H6.7a4 4 0 0 0-4 3.6L2 15a3 3 0 0 0 5.5 1.7L9 15h6l1.5 1.7A3 3 0 0 0 22 15l-.7-6.4a4 4 0 0 0-4-3.6z")
    val minus = IconPaths("M5 12h14")
    /**
     * One string can hold several strokes. Here a second moveto starts the other diagonal inside
     * the same string, while most icons put each stroke in its own string.
     */
    val close = IconPaths("M6 6l12 12M18 6 6 18")
    val square = IconPaths("M4 4h16v16H4z")
    val plus = IconPaths("M12 5v14M5 12h14")
    val eye = IconPaths(
        "M1 12s4-8 11-8 11 8 11 8-4 8-11 8-11-8-11-8z",
        circle(12f, 12f, 3f),
    )
    /**
     * chevronUp flips this vertically, mapping y to 24-y, so M6 9 becomes M6 15.
     */
    val chevronDown = IconPaths("M6 9l6 6 6-6")
    val check = IconPaths("M20 6 9 17l-5-5")
    val lock = IconPaths("M4 11h16v10H4z", "M8 11V7a4 4 0 0 1 8 0v4")
    val ban = IconPaths(circle(12f, 12f, 9f), "M5.6 5.6l12.8 12.8")
    val snowflake = IconPaths("M12 2v20M3.3 7l17.4 10M20.7 7 3.3 17", "M9 4l3 3 3-3M9 20l3-3 3 3")
    val wifiOff = IconPaths("M2 2l20 20", "M8.5 16.5a5 5 0 0 1 7 0", "M2 8.8a15 15 0 0 1 5-3M22 8.8A15 15 0 0 0 11 5", "M12 20h.01")
    val monitor = IconPaths("M2 3h20v14H2z", "M8 21h8M12 17v4")
    val power = IconPaths("M12 2v10", "M18.4 6.6a9 9 0 1 1-12.8 0")
    val cornerDownLeft = IconPaths("M9 10l-5 5 5 5", "M20 4v7a4 4 0 0 1-4 4H4")

    val search = IconPaths(circle(11f, 11f, 7f), "M21 21l-4.3-4.3")
    val user = IconPaths(circle(12f, 8f, 4f), "M4 21a8 8 0 0 1 16 0")
    val link = IconPaths("M10 14a5 5 0 0 0 7 0l3-3a5 5 0 0 0-7-7l-1 1",
        "M14 10a5 5 0 0 0-7 0l-3 3a5 5 0 0 0 7 7l1-1")
    val bell = IconPaths("M18 8a6 6 0 0 0-12 0c0 7-3 9-3 9h18s-3-2-3-9", "M13.7 21a2 2 0 0 1-3.4 0")
    val globe = IconPaths(circle(12f, 12f, 9f), "M3 12h18", "M12 3a14 14 0 0 1 0 18 14 14 0 0 1 0-18z")
    val info = IconPaths(circle(12f, 12f, 9f), "M12 11v5M12 8h.01")
    val award = IconPaths(circle(12f, 15f, 6f), "M8.5 10 6 3h4l2 5M15.5 10 18 3h-4l-2 5")
    val chevronUp = IconPaths("M6 15l6-6 6 6")
    val home = IconPaths("M3 11l9-8 9 8", "M5 9.5V21h5v-6h4v6h5V9.5")
    val radio = IconPaths("M4.9 19.1a10 10 0 0 1 0-14.2", "M7.8 16.2a6 6 0 0 1 0-8.4", circle(12f, 12f, 2f), "M16.2 7.8a6 6 0 0 1 0 8.4", "M19.1 4.9a10 10 0 0 1 0 14.2")
    val server = IconPaths("M3 3h18v7H3z", "M3 14h18v7H3z", "M7 6.5h.01M7 17.5h.01")
    val messageSquare = IconPaths("M21 17H7l-4 4V3h18z")
    val shoppingBag = IconPaths("M6 2 3 6v16h18V6l-3-4z", "M3 6h18", "M16 10a4 4 0 0 1-8 0")
    val trophy = IconPaths("M8 21h8M12 17v4", "M7 4h10v5a5 5 0 0 1-10 0z", "M7 5H4v2a3 3 0 0 0 3 3M17 5h3v2a3 3 0 0 1-3 3")
    val hash = IconPaths("M4 9h16M4 15h16M10 3 8 21M16 3l-2 18")
    val bookmark = IconPaths("M19 21l-7-5-7 5V3h14z")
    val video = IconPaths("M23 7l-7 5 7 5z", "M1 5h15v14H1z")
    val sliders = IconPaths("M4 21v-7M4 10V3M12 21v-9M12 8V3M20 21v-5M20 12V3M1 14h6M9 8h6M17 16h6")
    /**
     * Three circle(...) entries on x=12 at y = 5, 12 and 19, spaced 7 units apart.
     */
    val moreVertical = IconPaths(circle(12f, 5f, 1f), circle(12f, 12f, 1f), circle(12f, 19f, 1f))
    val heart = IconPaths("M20.8 4.6a5.5 5.5 0 0 0-7.8 0L12 5.7l-1-1.1a5.5 5.5 0 0 0-7.8 7.8L12 21.2l8.8-8.8a5.5 5.5 0 0 0 0-7.8z")
    /**
     * The connectors run between the circles' edges. For example, "M8.6 13.5l6.8 4" ends at
     * (15.4,17.5).
     */
    val share = IconPaths(circle(18f, 5f, 3f), circle(6f, 12f, 3f), circle(18f, 19f, 3f), "M8.6 13.5l6.8 4M15.4 6.5l-6.8 4")
    val play = IconPaths("M6 4l14 8-14 8z")
    val chevronLeft = IconPaths("M15 6l-6 6 6 6")
    val chevronRight = IconPaths("M9 6l6 6-6 6")
    val image = IconPaths("M3 3h18v18H3z", circle(8.5f, 8.5f, 1.5f), "M21 15l-5-5L5 21")
    /**
     * All bars start on y=20, giving heights 10 (V10), 16 (V4) and 8 (v-8). The final subpath
     * draws the baseline from x=22 to x=2.
     */
    val barChart = IconPaths("M4 20V10M10 20V4M16 20v-8M22 20H2")
    val trendingUp = IconPaths("M22 7l-8.5 8.5-5-5L2 17", "M16 7h6v6")
    val thumbsUp = IconPaths("M7 11v10H3V11z", "M7 11l4-8a3 3 0 0 1 3 3v4h7l-2 11H7")
    /**
     * Rotates thumbsUp by 180 degrees about (12,12), mapping (x,y) to (24-x,24-y). For example,
     * thumbsUp's box corner (3,11) becomes (21,13), and (7,21) becomes (17,3).
     */
    val thumbsDown = IconPaths("M17 13V3h4v10z", "M17 13l-4 8a3 3 0 0 1-3-3v-4H3L5 3h12")
}
