/*
 * Runnable whose run opens the world map through RiskScene.instance; it stores its owner handler.
 */
package unnamed;

final class RefreshTask
  implements Runnable
{
  private final ClientCommandHandler owner;

  RefreshTask(ClientCommandHandler owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run() {
    RiskScene.instance.openWorldMap();
  }
}
