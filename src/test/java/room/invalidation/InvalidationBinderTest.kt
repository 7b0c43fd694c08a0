/*
 * Checks that calls to MultiInstanceInvalidationService and its callback survive a round trip
 * through Binder. A fake service and fake callbacks are Stub subclasses living in one process.
 * Because queryLocalInterface returns null, asInterface wraps them in proxies, so ids, table
 * arrays and callbacks all go through transact and onTransact. The service hands a broadcast to
 * every registered client except the sender.
 */
package room.invalidation

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InvalidationBinderTest {

    /** The remote side: hands out client ids and passes each broadcast to the other clients. */
    private class Service : MultiInstanceInvalidationService.Stub() {
        /**
         * LinkedHashMap keeps registration order; each new id is the map size plus one, so the
         * first two are 1 and 2.
         */
        val callbacks = LinkedHashMap<Int, MultiInstanceInvalidationCallback>()

        /**
         * Returning null stops asInterface from handing back this object itself, so the test goes
         * through the proxy and its parcels.
         */
        override fun queryLocalInterface(descriptor: String) = null

        override fun registerCallback(callback: MultiInstanceInvalidationCallback, name: String) =
            (callbacks.size + 1).also { callbacks[it] = callback }

        override fun unregisterCallback(callback: MultiInstanceInvalidationCallback, clientId: Int) {
            callbacks.remove(clientId)
        }

        /**
         * Sends to every registered callback except the one under the sender's id.
         */
        override fun broadcastInvalidation(clientId: Int, tables: Array<String>) =
            callbacks.filterKeys { it != clientId }.values.forEach { it.onInvalidated(tables) }
    }

    private class Callback : MultiInstanceInvalidationCallback.Stub() {
        val received = ArrayList<List<String>>()

        /**
         * Null here too, so the service gets a proxy for the callback, and onInvalidated arrives
         * through a transaction.
         */
        override fun queryLocalInterface(descriptor: String) = null

        override fun onInvalidated(tables: Array<String>) {
            received.add(tables.toList())
        }
    }

    @Test
    fun clientRegistersBroadcastsToAnotherCallbackAndUnregisters() {
        val service = Service()
        val client = MultiInstanceInvalidationService.Stub.asInterface(service)
        // A different object, which proves asInterface built a proxy.
        assertNotSame(service, client)
        val mine = Callback()
        val other = Callback()
        val myId = client.registerCallback(mine, "db")
        val otherId = client.registerCallback(other, "db")
        assertEquals(listOf(1, 2), listOf(myId, otherId))

        client.broadcastInvalidation(myId, arrayOf("users", "posts"))
        assertEquals(listOf(listOf("users", "posts")), other.received)
        // Only the other client hears the broadcast; the sender gets nothing.
        assertEquals(emptyList<List<String>>(), mine.received)

        client.unregisterCallback(other, otherId)
        // Unregistering removes by id, leaving only myId.
        assertEquals(setOf(myId), service.callbacks.keys)
    }
}
