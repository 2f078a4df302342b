package orbit.shared.proto

// Body passed to tryCatchingStatus by the renewLease launch block: renews the lease and emits the response.
internal class AddressableManagementImplBaseRenewLeaseInternalBody(
  private val closure: AddressableManagementImplBaseRenewLeaseInternalClosure
) : suspend (io.grpc.stub.StreamObserver<orbit.shared.proto.AddressableManagementOuterClass.RenewAddressableLeaseResponseProto>) -> Unit {
  override suspend fun invoke(
    observer: io.grpc.stub.StreamObserver<orbit.shared.proto.AddressableManagementOuterClass.RenewAddressableLeaseResponseProto>
  ) {
    // If renewLease throws, onNext is skipped and tryCatchingStatus turns the exception into a
    // status.
    observer.onNext(closure.base.renewLease(closure.request))
  }
}
