package com.solsalia.sil

import org.json.JSONObject

// Orders manifest entries by their user key.
internal object RecipientManifestComparator : Comparator<JSONObject> {
            /**
             * Lexicographic string order, so "store:10" sorts before "store:9".
             */
            override fun compare(left: JSONObject, right: JSONObject): Int =
                left.optString("user_key", "").compareTo(right.optString("user_key", ""))
        }
