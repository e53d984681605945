package org.dalratra.media

/** One sheet of a spreadsheet read by [Office]: its name and its rows of cell texts. */
class Sheet(val name: String, val rows: List<List<String>>)
