/*
 * Implements the CRUD contract for one entity class on top of the Hibernate session bound to the
 * current context. Every method goes through getCurrentSession, so calls must run where the
 * SessionFactory has a current session bound, or Hibernate throws.
 */
package com.valritix.unp.dbaccess.dao.common;

import java.io.Serializable;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Общая реализация CRUD-операций над текущей сессией Hibernate.
 *
 * @param <T> тип сущности
 */
public abstract class GenericDao<T> implements CommonCRUDDao<T> {

    /**
     * Class passed in by the subclass constructor; it drives both Session.get and createCriteria,
     * e.g. RnpIncBanks.class for RnpIncBanksDaoImpl.
     */
    protected Class<T> clazz;

    /**
     * Field-injected, so an instance created with new outside Spring has a null factory and every
     * call fails with NullPointerException.
     */
    @Autowired
    private SessionFactory sessionFactory;

    protected GenericDao(Class<T> clazz) {
        this.clazz = clazz;
    }

    @Override
    public void save(T entity) {
        getCurrentSession().save(entity);
    }

    @Override
    public T update(T entity) {
        getCurrentSession().update(entity);
        return entity;
    }

    @Override
    public void delete(T entity) {
        getCurrentSession().delete(entity);
    }

    @Override
    @SuppressWarnings("unchecked")
    public T getById(Serializable id) {
        // Session.get returns null when no row has this id, rather than throwing.
        return (T) getCurrentSession().get(clazz, id);
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<T> getAll() {
        return getCurrentSession().createCriteria(clazz).list();
    }

    @Override
    public void delete(Serializable id) {
        // Loads the row first, so deleting an unknown id does nothing instead of raising an error.
        T entity = getById(id);
        if (entity != null) {
            delete(entity);
        }
    }

    @Override
    public void evict(T entity) {
        getCurrentSession().evict(entity);
    }

    @Override
    public Session getCurrentSession() {
        return sessionFactory.getCurrentSession();
    }
}
