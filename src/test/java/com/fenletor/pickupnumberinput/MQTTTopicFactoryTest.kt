/*
 * Checks the stored topic list of MQTTTopicFactory.instance. setTopic replaces the list, and
 * appendTopic adds only topics not yet present, even when one is repeated in the same call.
 * removeTopic drops each given topic. Lists are sorted before comparing, so only their contents
 * count, not their order.
 */
package com.fenletor.pickupnumberinput

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MQTTTopicFactoryTest {
    @Test
    fun setAppendWithoutDuplicatesAndRemoveEveryMatch() {
        val topics = MQTTTopicFactory.instance
        topics.setTopic(Host.app, arrayOf("wo/gs/a/", "wo/gs/b/"))
        assertEquals(listOf("wo/gs/a/", "wo/gs/b/"), topics.getTopic(Host.app).sorted())

        topics.appendTopic(Host.app, arrayOf("wo/gs/b/", "wo/gs/c/", "wo/gs/c/"))
        assertEquals(listOf("wo/gs/a/", "wo/gs/b/", "wo/gs/c/"), topics.getTopic(Host.app).sorted())

        topics.removeTopic(Host.app, arrayOf("wo/gs/a/", "wo/gs/c/"))
        assertEquals(listOf("wo/gs/b/"), topics.getTopic(Host.app).toList())
    }
}
