package app.core;

public final class ModuleInfo {
  public boolean cached;
  public String name;

  public int state;

  public String description;

  public final String key;

  /** 使用键值初始化 ModuleInfo */
  public ModuleInfo(String key) {
    this.key = key;
    this.state = -1;
  }
}
