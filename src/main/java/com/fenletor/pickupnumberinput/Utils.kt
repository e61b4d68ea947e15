/*
 * Static helpers that join two arrays, drop duplicates, or remove from one array every element
 * found in another; TAG and the two timeout values are instance members, so reading them needs a
 * Utils instance.
 */
package com.fenletor.pickupnumberinput

import java.util.ArrayList
import java.util.Arrays
import java.util.HashSet

class Utils {

    companion object {

        @JvmStatic
        fun concat(first: Array<Any>, second: Array<Any>): Array<Any> {
            // Pads first with nulls to the combined length, then arraycopy fills the tail: [a,b]
            // and [c] give [a,b,c].
            val result =
                Arrays.copyOf(first, first.size + second.size)
            System.arraycopy(second, 0, result, first.size, second.size)
            return result
        }

        @JvmStatic
        fun unique(array: Array<Any>): Array<Any> {
            // Duplicates are judged by equals and hashCode and order is not kept: [b,a,b] gives a
            // and b in any order.
            val temp : MutableSet<Any> = HashSet(Arrays.asList(* array))
            return temp.toTypedArray()
        }

        @JvmStatic
        fun removeAllMatch(first:Array<Any>, second: Array<Any>): Array<Any> {
            //create new object ArrayList
            val temp: MutableList<Any> = ArrayList(listOf(*first))
            //create a new collection
            val collection: Collection<Any> = Arrays.asList(*second)
            // Drops every occurrence equal to any element of second and keeps the rest in order:
            // [a,b,a,c] minus [a] gives [b,c].
            temp.removeAll(collection)
            return temp.toTypedArray()
        }
    }


    private val TAG = Utils::class.simpleName!!

    val DEFAULT_HTTP_CONNECT_TIMEOUT = 5000
    val DEFAULT_HTTP_READ_TIMEOUT = 20000

}
