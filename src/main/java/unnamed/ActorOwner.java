package unnamed;

/** The owner of an ActorState on the map: the Entity (player, pet, NPC) it stands for. */
public interface ActorOwner {
}
