package monitor.ui;

/**
 * The concrete user interface. Everything it does comes from UserInterface.
 */
public class NUserInterface extends UserInterface
{
}
