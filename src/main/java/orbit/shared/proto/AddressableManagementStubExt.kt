/*
 * Adds suspending forms of the asynchronous renewLease and abandonLease stub calls, each handing
 * the gRPC call an observer that wraps the coroutine's continuation.
 */
package orbit.shared.proto

import io.rouz.grpc.ContinuationStreamObserver
import kotlin.coroutines.Continuation
import kotlin.coroutines.suspendCoroutine

suspend inline fun AddressableManagementGrpc.AddressableManagementStub.renewLease(
    request: AddressableManagementOuterClass.RenewAddressableLeaseRequestProto)
    : AddressableManagementOuterClass.RenewAddressableLeaseResponseProto {
    // The async stub call returns at once, so the coroutine stays suspended until the continuation
    // held by the observer is resumed.
    return suspendCoroutine{  cont: Continuation<AddressableManagementOuterClass.RenewAddressableLeaseResponseProto> ->
        renewLease(request, ContinuationStreamObserver(cont))
    }
}

suspend inline fun AddressableManagementGrpc.AddressableManagementStub.abandonLease(
    request: AddressableManagementOuterClass.AbandonAddressableLeaseRequestProto)
    : AddressableManagementOuterClass.AbandonAddressableLeaseResponseProto {
    // Same pattern as renewLease, for the abandon-lease request.
    return suspendCoroutine{  cont: Continuation<AddressableManagementOuterClass.AbandonAddressableLeaseResponseProto> ->
        abandonLease(request, ContinuationStreamObserver(cont))
    }
}
