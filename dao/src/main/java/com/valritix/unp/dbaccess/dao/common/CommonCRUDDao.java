package com.valritix.unp.dbaccess.dao.common;

import java.io.Serializable;
import java.util.List;

import org.hibernate.Session;

/**
 * Общий интерфейс для всех CRUD-ых DAO - в базе ORACLE.
 *
 * @param <T> тип сущности
 */
public interface CommonCRUDDao<T> {
    /**
     * Сохранение сущности в БД
     * 
     * @param entity сущность
     */
    void save(T entity);
    
    /**
     * Обновление сущности в БД
     * 
     * @param entity сущность
     * @return обновлённая сущность
     */
    T update(T entity);

    /**
     * Удаление сущности из БД
     * 
     * @param entity сущность
     */
    void delete(T entity);

    /**
     * Поиск сущности по первичному ключу
     * 
     * @param id первичный ключ
     * @return сущность
     */
    T getById(Serializable id);

    /**
     * Запрос всех сущностей из БД
     * 
     * @return список сущностей
     */
    List<T> getAll();

    /**
     * Удаление сущности из БД по первичному ключу
     * 
     * @param id первичный ключ
     */
    void delete(Serializable id);
    
    /**
     * Evict сущности
     * 
     * @param entity сущность
     */
    void evict(T entity);
    
    /**
     * Возвращает текущую сессию
     * 
     * @return текущая сессия
     */
    Session getCurrentSession();
}
