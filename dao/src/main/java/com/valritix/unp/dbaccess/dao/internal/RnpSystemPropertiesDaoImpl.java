/*
 * Registers the system properties DAO as a Spring repository; it adds no queries of its own and
 * offers only the CRUD inherited from the generic base for the entity class passed to super.
 */
package com.valritix.unp.dbaccess.dao.internal;

import com.valritix.unp.dbaccess.dao.RnpSystemPropertiesDao;
import com.valritix.unp.dbaccess.dao.common.GenericDao;
import com.valritix.unp.dbaccess.model.RnpSystemProperties;

import org.springframework.stereotype.Repository;

/********************************************************
 * Реализация интерфейса для доступа к таблице RNP_SYSTEM_PROPERTIES
 */
@Repository("rnpSystemPropertiesDao")
public class RnpSystemPropertiesDaoImpl extends GenericDao<RnpSystemProperties> implements RnpSystemPropertiesDao {
    public RnpSystemPropertiesDaoImpl() {
        super(RnpSystemProperties.class);
    }
}
