// Stand-in for the platform's result-set callback of DB.query (the module only passes lambdas to it).
package kd.bos.db;

import java.sql.ResultSet;

public interface ResultSetHandler<T> {

    T handle(ResultSet rs) throws Exception;
}
