// Shared interface of the game's classes; it declares no members.
public interface Constants {
}
