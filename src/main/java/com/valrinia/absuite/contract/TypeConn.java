/*
 * Abstract base for a runnable connection identified by a name and two user strings. It also
 * carries a growable text buffer, which callers fill through the builder returned by getmData.
 * Subclasses supply run and disconnect.
 */
package com.valrinia.absuite.contract;

import java.util.Objects;

public abstract class TypeConn implements Runnable{

    private final String mName, mUser1, mUser2;
    private final StringBuilder
            mData;

    public TypeConn(String name, String user1, String user2) {
        mName = name;
        mUser1 = user1;
        mUser2 = user2;
        mData = new StringBuilder();
    }

    public abstract void disconnect();

    public String getmName() {
        return mName;
    }

    public String getmUser1() {
        return mUser1;
    }

    public String getmUser2() {
        return mUser2;
    }

    public StringBuilder getmData() {
        return mData;
    }

    @Override
    public String toString() {
        return mName + "|" + mUser1 + "|" + mUser2;
    }

    @Override
    public boolean equals(Object o) {
        if(this == o){
            return  true;
        }
        if(o == null || getClass() != o.getClass()){
            return false;
        }
        // Equality and hash use only the name, so two connections with the same name but different
        // users count as equal, for example when removing one from a list or set.
        return Objects.equals(mName, ((TypeConn) o).mName);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mName);
    }
}
