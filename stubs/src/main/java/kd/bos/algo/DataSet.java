// Stand-in for the host platform (kd.bos API): a lazily evaluated set of rows; each operation gives a new
// DataSet, and reading it (iterator, hasNext/next, isEmpty) runs the query.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {

    RowMeta getRowMeta();

    /** True when the set has no row; does not move the read position. */
    boolean isEmpty();

    /** The set itself as the reader: rows already read are not given again. */
    @Override
    Iterator<Row> iterator();

    @Override
    boolean hasNext();

    @Override
    Row next();

    @Override
    void close();

    GroupbyDataSet groupBy(String[] groupFields);

    JoinDataSet join(DataSet other, JoinType joinType);

    JoinDataSet fullJoin(DataSet other);

    /** All rows of this set followed by all rows of the other (duplicates kept); columns by position. */
    DataSet union(DataSet other);

    DataSet distinct();

    /** Each item is a field or expression, optionally followed by asc or desc. */
    DataSet orderBy(String[] fields);

    /** Each item is a field or expression, optionally followed by "as alias". */
    DataSet select(String... fields);

    /** Adds a computed column named alias to every row. */
    DataSet addField(String expression, String alias);
}
