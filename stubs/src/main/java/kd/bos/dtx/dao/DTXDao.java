// Stand-in for the platform's transaction-marker store: one table per DAO in the database of a route key.
package kd.bos.dtx.dao;

public interface DTXDao<T> {

    String getTableName();

    void createTable(String routeKey);

    void insert(T info, String routeKey);

    T get(String id, String routeKey);

    void delete(String id, String routeKey);
}
