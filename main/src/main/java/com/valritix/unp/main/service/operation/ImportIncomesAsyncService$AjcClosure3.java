/*
 * An AspectJ around-closure whose run calls updatePackageBody on the service in args[0], passing
 * the result map and package id held in state slots 1 and 2.
 */
package com.valritix.unp.main.service.operation;

import java.util.Map;

import org.aspectj.runtime.internal.AroundClosure;

public class ImportIncomesAsyncService$AjcClosure3 extends AroundClosure {
   public ImportIncomesAsyncService$AjcClosure3(Object[] args) {
      super(args);
   }

   public Object run(Object[] args) {
      Object[] state = this.state;
      ((ImportIncomesAsyncService)args[0]).updatePackageBody((Map)state[1], (String)state[2]);
      return null;
   }
}
