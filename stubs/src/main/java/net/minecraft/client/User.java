// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.client;

/** The signed-in account of the client. */
public class User {
    private final String name;

    public User(String name) {
        this.name = name;
    }

    public String m_92546_() {
        return name;
    }

    public String getName() {
        return m_92546_();
    }
}
