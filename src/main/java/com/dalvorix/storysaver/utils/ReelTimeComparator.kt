/*
 * Orders StoryMeta by viewCount, largest first, by swapping the arguments to compareValues, which
 * also puts null counts last.
 */
package com.dalvorix.storysaver.utils

import com.dalvorix.storysaver.model.StoryMeta

class ReelTimeComparator : Comparator<StoryMeta> {
    override fun compare(o1: StoryMeta, o2: StoryMeta): Int {
            return  compareValues(o2.viewCount, o1.viewCount)
    }
}
