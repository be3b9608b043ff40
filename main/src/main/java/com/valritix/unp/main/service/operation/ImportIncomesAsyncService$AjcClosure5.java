/*
 * An AspectJ around-closure whose run calls saveIncomeToDbBody on the service in args[0] with the
 * Income and source bytes from state slots 1 and 2, returning its EntityResult.
 */
package com.valritix.unp.main.service.operation;

import org.aspectj.runtime.internal.AroundClosure;

import ru.roskazna.fenronia.xsd._116.income.Income;

public class ImportIncomesAsyncService$AjcClosure5 extends AroundClosure {
   public ImportIncomesAsyncService$AjcClosure5(Object[] args) {
      super(args);
   }

   public Object run(Object[] args) {
      Object[] state = this.state;
      return ((ImportIncomesAsyncService)args[0]).saveIncomeToDbBody((Income)state[1], (byte[])state[2]);
   }
}
