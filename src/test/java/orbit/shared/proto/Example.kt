/*
 * Implements the three services over in-memory state and drives them end to end. main starts a
 * Netty server on loopback, calls every method through the generated stubs and prints each reply
 * or status, then shuts down. Each lease expires at clock() plus LEASE_MILLIS. The clock is a
 * constructor parameter so that tests can fix time.
 */
package orbit.shared.proto

import io.grpc.ManagedChannelBuilder
import io.grpc.Status
import io.grpc.StatusRuntimeException
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder
import io.rouz.grpc.StreamObserverChannel
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.produce
import kotlinx.coroutines.runBlocking

/**
 * Lease length added to the clock. With the clock at 1_000, a lease expires at 11_000.
 */
const val LEASE_MILLIS = 10_000L

/** Grants each node that joins a lease and renews it; a node that never joined is NOT_FOUND. */
class ExampleNodeManagement(private val clock: () -> Long = System::currentTimeMillis) : NodeManagementImplBase() {
  /**
   * Maps node id to expiry time. It is a concurrent map because calls run as coroutines on the
   * default dispatcher and can overlap.
   */
  private val leases = ConcurrentHashMap<String, Long>()

  /**
   * compute always stores a value, so the `!!` cannot fail. Joining again overwrites the earlier
   * expiry.
   */
  override suspend fun joinCluster(request: NodeManagementOuterClass.JoinClusterRequestProto) =
      lease(request.nodeId, leases.compute(request.nodeId) { _, _ -> clock() + LEASE_MILLIS }!!)

  /**
   * computeIfPresent returns null for an unknown id, which turns into NOT_FOUND. That
   * StatusRuntimeException reaches the client with its description.
   */
  override suspend fun renewLease(request: NodeManagementOuterClass.RenewNodeLeaseRequestProto) =
      lease(request.nodeId, leases.computeIfPresent(request.nodeId) { _, _ -> clock() + LEASE_MILLIS }
          ?: throw Status.NOT_FOUND.withDescription("Node ${request.nodeId} never joined").asRuntimeException())

  private fun lease(nodeId: String, expiresAt: Long) =
      NodeManagementOuterClass.NodeLeaseResponseProto.newBuilder().setNodeId(nodeId).setExpiresAt(expiresAt).build()
}

/** Keeps the addressables' leases in a map. */
class ExampleAddressableManagement(private val clock: () -> Long = System::currentTimeMillis) : AddressableManagementImplBase() {
  private val leases = ConcurrentHashMap<String, Long>()

  /**
   * Unlike node renewal, this creates the lease when none exists.
   */
  override suspend fun renewLease(request: AddressableManagementOuterClass.RenewAddressableLeaseRequestProto) =
      AddressableManagementOuterClass.RenewAddressableLeaseResponseProto.newBuilder().setAddressableId(request.addressableId)
          .setExpiresAt(leases.compute(request.addressableId) { _, _ -> clock() + LEASE_MILLIS }!!).build()

  /**
   * Reports true only when a lease was removed, so a second abandon of the same id reports false.
   */
  override suspend fun abandonLease(request: AddressableManagementOuterClass.AbandonAddressableLeaseRequestProto) =
      AddressableManagementOuterClass.AbandonAddressableLeaseResponseProto.newBuilder()
          .setAbandoned(leases.remove(request.addressableId) != null).build()
}

/** Answers each message it reads. */
class ExampleConnection : ConnectionImplBase() {
  @OptIn(ExperimentalCoroutinesApi::class)
  override fun openStream(requests: ReceiveChannel<Messages.MessageProto>) = produce {
    for (message in requests) send(message.toBuilder().setContent("ack ${message.content}").build())
  }
}

fun main() = runBlocking {
  val loopback = InetAddress.getLoopbackAddress()
  // Port 0 lets the system choose a free port, and server.port reports the one chosen.
  val server = NettyServerBuilder.forAddress(InetSocketAddress(loopback, 0)).addService(ExampleNodeManagement())
      .addService(ExampleAddressableManagement()).addService(ExampleConnection()).build().start()
  val channel = ManagedChannelBuilder.forAddress(loopback.hostAddress, server.port).usePlaintext().build()

  val nodes = NodeManagementGrpc.newBlockingStub(channel)
  for (node in listOf("node-a", "node-b")) {
    println("joinCluster: " + nodes.joinCluster(NodeManagementOuterClass.JoinClusterRequestProto.newBuilder().setNodeId(node).build()))
  }
  // node-x never joined, so its renewal fails with NOT_FOUND, which is caught and printed.
  for (node in listOf("node-a", "node-x")) {
    try {
      println("renewLease: " + nodes.renewLease(NodeManagementOuterClass.RenewNodeLeaseRequestProto.newBuilder().setNodeId(node).build()))
    } catch (e: StatusRuntimeException) {
      println("renewLease $node: ${e.status}")
    }
  }

  val addressables = AddressableManagementGrpc.newStub(channel)
  // Renews and then abandons the same actor-1, so the abandon reports true.
  println("renewLease: " + addressables.renewLease(
      AddressableManagementOuterClass.RenewAddressableLeaseRequestProto.newBuilder().setAddressableId("actor-1").build()))
  println("abandonLease: " + addressables.abandonLease(
      AddressableManagementOuterClass.AbandonAddressableLeaseRequestProto.newBuilder().setAddressableId("actor-1").build()))

  val responses = StreamObserverChannel<Messages.MessageProto>()
  val requests = ConnectionGrpc.newStub(channel).openStream(responses)
  // All three requests are sent before onCompleted. The read loop below ends when the server
  // completes the stream and the channel closes.
  for (id in 1L..3L) requests.onNext(Messages.MessageProto.newBuilder().setMessageId(id).setContent("hello $id").build())
  requests.onCompleted()
  for (message in responses) println("openStream: $message")

  // Closes the client channel, then waits for the server to finish shutting down.
  channel.shutdown()
  server.shutdown().awaitTermination()
}
