// Stand-in for the io.rouz.grpc runtime package, which no registry here serves; only the members
// that orbit.shared.proto calls.
package io.rouz.grpc

import io.grpc.stub.StreamObserver
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel

/** The observer gRPC pushes a stream's messages into, read back as a channel. */
class StreamObserverChannel<T> private constructor(private val channel: Channel<T>) :
    StreamObserver<T>, ReceiveChannel<T> by channel {
  constructor() : this(Channel(Channel.UNLIMITED))

  override fun onNext(value: T) {
    channel.trySend(value)
  }

  override fun onCompleted() {
    channel.close()
  }

  override fun onError(t: Throwable) {
    channel.close(t)
  }
}
