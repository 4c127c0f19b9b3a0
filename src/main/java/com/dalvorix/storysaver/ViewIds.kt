package com.dalvorix.storysaver

/** The view ids the screens look up, under the name they use: the R.id values themselves. */
typealias ViewIds = com.dalvorix.instasaver.R.id
