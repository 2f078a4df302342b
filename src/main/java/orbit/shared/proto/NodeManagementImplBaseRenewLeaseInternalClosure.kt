/*
 * Serves as the launched coroutine body for NodeManagement's renewLease. It wraps itself in
 * NodeManagementImplBaseRenewLeaseInternalBody and runs that through base.tryCatchingStatus, so
 * the response or an error status reaches responseObserver.
 */
package orbit.shared.proto

import io.grpc.stub.StreamObserver
import kotlinx.coroutines.CoroutineScope

internal class NodeManagementImplBaseRenewLeaseInternalClosure internal constructor(
    val base: NodeManagementImplBase,
    val responseObserver: StreamObserver<NodeManagementOuterClass.NodeLeaseResponseProto>,
    val request: NodeManagementOuterClass.RenewNodeLeaseRequestProto
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        base.tryCatchingStatus(responseObserver, NodeManagementImplBaseRenewLeaseInternalBody(this))
    }
}
