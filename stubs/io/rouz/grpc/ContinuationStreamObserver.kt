// Stand-in for the io.rouz.grpc runtime package, which no registry here serves; only the members
// that orbit.shared.proto calls.
package io.rouz.grpc

import io.grpc.stub.StreamObserver
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/** Resumes the continuation with the single value of a unary call, or with its error. */
class ContinuationStreamObserver<T>(private val continuation: Continuation<T>) : StreamObserver<T> {
  override fun onNext(value: T) = continuation.resume(value)

  override fun onError(t: Throwable) = continuation.resumeWithException(t)

  override fun onCompleted() {}
}
