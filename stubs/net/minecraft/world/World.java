/* Stand-in for the Minecraft Forge 1.12.2 host, which no registry reached here serves: a world with its living entities, spawn point, time and weather. */
package net.minecraft.world;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import net.minecraft.entity.EntityLivingBase;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;

public class World {
    public final List<EntityLivingBase> entities = new CopyOnWriteArrayList<>();
    public final Info info = new Info();
    public long time;
    private final BlockPos spawn = new BlockPos(0, 64, 0);

    public <T extends EntityLivingBase> T spawn(T entity, double x, double y, double z) {
        entity.field_70170_p = this;
        entity.field_70165_t = x;
        entity.field_70163_u = y;
        entity.field_70161_v = z;
        entities.add(entity);
        return entity;
    }

    /** The entities of that type inside the box that pass the filter. */
    public <T extends EntityLivingBase> List<T> func_175647_a(Class<? extends T> type, AxisAlignedBB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (EntityLivingBase entity : entities) {
            if (type.isInstance(entity) && box.contains(entity.field_70165_t, entity.field_70163_u, entity.field_70161_v)
                    && filter.test(type.cast(entity))) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }

    public BlockPos func_175694_M() {
        return spawn;
    }

    public void func_72877_b(long newTime) {
        time = newTime;
    }

    public Info func_72912_H() {
        return info;
    }

    /** The world's weather: ticks of clear sky, rain and thunder to come, and whether it rains or thunders. */
    public static class Info {
        public int clearTime;
        public int rainTime = 6000;
        public int thunderTime = 6000;
        public boolean raining = true;
        public boolean thundering;

        public void func_176142_i(int ticks) {
            clearTime = ticks;
        }

        public void func_76080_g(int ticks) {
            rainTime = ticks;
        }

        public void func_76090_f(int ticks) {
            thunderTime = ticks;
        }

        public void func_76084_b(boolean rain) {
            raining = rain;
        }

        public void func_76069_a(boolean thunder) {
            thundering = thunder;
        }
    }
}
