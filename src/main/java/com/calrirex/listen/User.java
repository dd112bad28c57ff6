package com.calrirex.listen;

import java.util.List;

/** One user of the getUser answer; fastjson fills the public fields. */
public class User {
    public String user_name;
    public String password;
    public int vip;

    /** The getUser answer: {"userList":[{...}]}. */
    public static class UserRequest {
        public List<User> userList;
    }
}
