/*
 * Allows at most one phone-binding flow in flight, and only while the gate is open and the
 * supplied check still reports unchanged. start claims the slot, deliver releases it and runs the
 * delivery only if still alive, and close ends the gate for good.
 */
package com.dorronex.sdk.cn;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

final class NativePhoneBindingFlowGate {
  private final BooleanSupplier unchanged;
  private final AtomicBoolean inFlight = new AtomicBoolean();
  private final AtomicBoolean closed = new AtomicBoolean();

  NativePhoneBindingFlowGate(BooleanSupplier unchanged) {
    if (unchanged == null) throw new IllegalArgumentException("phone_binding_owner_required");
    this.unchanged = unchanged;
  }

  boolean alive() { return !closed.get() && unchanged.getAsBoolean(); }

  boolean start() { return alive() && inFlight.compareAndSet(false, true); }

  boolean deliver(Runnable delivery) {
    // The slot is freed before the alive check, so a dropped delivery still lets a later start
    // succeed.
    inFlight.set(false);
    if (!alive()) return false;
    delivery.run();
    return true;
  }

  void close() {
    closed.set(true);
    inFlight.set(false);
  }

  boolean busy() { return inFlight.get(); }
}
