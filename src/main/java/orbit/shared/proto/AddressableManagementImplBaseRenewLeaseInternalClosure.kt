/*
 * Wraps one renew-lease request as a suspend lambda on a coroutine scope, holding the service
 * base, request and response observer.
 */
package orbit.shared.proto

import io.grpc.stub.StreamObserver
import kotlinx.coroutines.CoroutineScope

internal class AddressableManagementImplBaseRenewLeaseInternalClosure internal constructor(
    val base: AddressableManagementImplBase,
    val responseObserver: StreamObserver<AddressableManagementOuterClass.RenewAddressableLeaseResponseProto>,
    val request: AddressableManagementOuterClass.RenewAddressableLeaseRequestProto
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The body gets this closure, whose base, request and responseObserver are public fields.
        base.tryCatchingStatus(responseObserver, AddressableManagementImplBaseRenewLeaseInternalBody(this))
    }
}
