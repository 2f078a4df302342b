package orbit.shared.proto

// Body passed to tryCatchingStatus by the renewLease launch block: renews the lease and emits the response.
internal class NodeManagementImplBaseRenewLeaseInternalBody(
  private val closure: NodeManagementImplBaseRenewLeaseInternalClosure
) : suspend (io.grpc.stub.StreamObserver<orbit.shared.proto.NodeManagementOuterClass.NodeLeaseResponseProto>) -> Unit {
  /**
   * Any exception from renewLease propagates out so tryCatchingStatus maps it to a status; onNext
   * is skipped then.
   */
  override suspend fun invoke(
    observer: io.grpc.stub.StreamObserver<orbit.shared.proto.NodeManagementOuterClass.NodeLeaseResponseProto>
  ) {
    // Only the response is emitted here; tryCatchingStatus sends onCompleted after this returns.
    observer.onNext(closure.base.renewLease(closure.request))
  }
}
