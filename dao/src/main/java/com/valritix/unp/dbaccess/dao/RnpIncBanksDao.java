package com.valritix.unp.dbaccess.dao;

import com.valritix.unp.dbaccess.dao.common.CommonCRUDDao;
import com.valritix.unp.dbaccess.model.RnpIncBanks;

/****************************************
 * Интерфейс для доступа к таблице RNP_INC_BANKS
 */
public interface RnpIncBanksDao extends CommonCRUDDao<RnpIncBanks> {

}
