/*
 * An AspectJ around-closure whose run calls processBody on the ImportIncomesAsyncService in
 * args[0] and returns null, as processBody is void.
 */
package com.valritix.unp.main.service.operation;

import org.aspectj.runtime.internal.AroundClosure;

public class ImportIncomesAsyncService$AjcClosure1 extends AroundClosure {
   public ImportIncomesAsyncService$AjcClosure1(Object[] args) {
      super(args);
   }

   public Object run(Object[] args) {
      Object[] state = this.state;
      ((ImportIncomesAsyncService)args[0]).processBody();
      return null;
   }
}
