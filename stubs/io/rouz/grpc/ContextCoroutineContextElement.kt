// Stand-in for the io.rouz.grpc runtime package, which no registry here serves; only the members
// that orbit.shared.proto calls.
package io.rouz.grpc

import io.grpc.Context
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ThreadContextElement

/** Makes the gRPC context current when it was created current on every thread the coroutine runs on. */
class ContextCoroutineContextElement : ThreadContextElement<Context> {
  private val context: Context = Context.current()

  companion object Key : CoroutineContext.Key<ContextCoroutineContextElement>

  override val key: CoroutineContext.Key<ContextCoroutineContextElement> get() = Key

  override fun updateThreadContext(context: CoroutineContext): Context = this.context.attach()

  override fun restoreThreadContext(context: CoroutineContext, oldState: Context) = this.context.detach(oldState)
}
