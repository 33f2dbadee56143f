package com.ralnotor.troposphere.cache;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.HttpCookie;

/**
 * Serializable wrapper because HttpCookie itself is not serializable. The cookie's fields are
 * written by hand instead.
 */
public class PersistentCookie implements Serializable {

    private static final long serialVersionUID = 2532101328282342578L;
    
    private HttpCookie mHttpCookie; 
    
    public PersistentCookie(HttpCookie httpCookie)  
    {  
        mHttpCookie = httpCookie;  
    }  
    
    public HttpCookie getCookie()  
    {  
        return mHttpCookie;  
    }  
    
    
    /**
     * The write order here must match readObject exactly: name, value, comment, comment URL,
     * discard, domain, max age, time of writing, path, port list, secure, version.
     */
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        out.writeObject(mHttpCookie.getName());
        out.writeObject(mHttpCookie.getValue());
        out.writeObject(mHttpCookie.getComment());
        out.writeObject(mHttpCookie.getCommentURL());
        out.writeBoolean(mHttpCookie.getDiscard());

        out.writeObject(mHttpCookie.getDomain());
        out.writeLong(mHttpCookie.getMaxAge());
        out.writeLong(System.currentTimeMillis());
        out.writeObject(mHttpCookie.getPath());
        out.writeObject(mHttpCookie.getPortlist());

        out.writeBoolean(mHttpCookie.getSecure());
        out.writeInt(mHttpCookie.getVersion());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        String name = (String)in.readObject();
        String value = (String)in.readObject();

        // The name and value are read first because HttpCookie's constructor needs them; the
        // remaining fields are then set in the same order they were written.
        mHttpCookie = new HttpCookie(name, value);
        mHttpCookie.setComment((String)in.readObject());
        mHttpCookie.setCommentURL((String)in.readObject());
        mHttpCookie.setDiscard(in.readBoolean());

        mHttpCookie.setDomain((String)in.readObject());
        // The max age counts from the time of writing, so the time passed since then is taken off
        // it; a negative max age (a session cookie) stays as it is.
        long maxAge = in.readLong();
        long passed = (System.currentTimeMillis() - in.readLong()) / 1000;
        mHttpCookie.setMaxAge(maxAge < 0 ? maxAge : Math.max(0, maxAge - passed));
        mHttpCookie.setPath((String)in.readObject());
        mHttpCookie.setPortlist((String)in.readObject());

        mHttpCookie.setSecure(in.readBoolean());
        mHttpCookie.setVersion(in.readInt());
    }  
}
