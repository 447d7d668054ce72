/* Stand-in for the Minecraft Forge 1.12.2 host, which no registry reached here serves: whoever runs a command and receives its messages. */
package net.minecraft.command;

import net.minecraft.util.text.TextComponentBase;

public interface ICommandSender {
    String func_70005_c_();

    void func_145747_a(TextComponentBase message);
}
