package com.welsanex.book.other

/**
 * The same gaps for the three-column grids.
 */
class GridThreeDecoration(horizontal: Int, vertical: Int, includeEdge: Boolean) :
    GridForeDecoration(horizontal, vertical, includeEdge)
