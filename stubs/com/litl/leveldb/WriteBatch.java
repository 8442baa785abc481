// Stands in for the native LevelDB binding's com.litl.leveldb.WriteBatch: the code names the type
// (MainDB.write) but calls none of its members.
package com.litl.leveldb;

public class WriteBatch {
}
