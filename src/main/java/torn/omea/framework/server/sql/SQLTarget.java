package torn.omea.framework.server.sql;

/**
 What a row is written to; the column mappers hand it on as it is.
*/

public interface SQLTarget {
}
