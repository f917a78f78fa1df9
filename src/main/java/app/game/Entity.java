package app.game;

/**
 * Marks everything that lives on a map.
 */
public interface Entity
{
}
