// Stand-in for the Bukkit server API (host): the EntityDeathEvent event.
package org.bukkit.event.entity;

import java.util.List;
import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.ItemStack;

/** A living entity died; drops and dropped experience can be changed. */
public class EntityDeathEvent extends EntityEvent {
    private final List<ItemStack> drops;
    private int dropExp;

    /**
     * Bukkit has getDroppedExp(); in this stub the value is write-only.
     */
    public EntityDeathEvent(LivingEntity entity, List<ItemStack> drops, int droppedExp) {
        super(entity);
        this.drops = drops;
        this.dropExp = droppedExp;
    }

    @Override
    public LivingEntity getEntity() {
        return (LivingEntity) super.getEntity();
    }

    public List<ItemStack> getDrops() {
        return drops;
    }

    public void setDroppedExp(int exp) {
        this.dropExp = exp;
    }
}
