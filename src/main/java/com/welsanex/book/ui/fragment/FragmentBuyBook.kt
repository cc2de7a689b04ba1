package com.welsanex.book.ui.fragment

/**
 * Novel purchase records (page 1 of BuyRecordActivity): buy/index with type "book".
 */
class FragmentBuyBook : FragmentBuyCartoon() {
    override val buyType = "book"
}
