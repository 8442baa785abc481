/*
 * Plain holder for a newer release's version, install URL and change log.
 */
package tv.dalvorio.dalvorio.publish;

public class UpgradeInfo {
    public String version;

    /**
     * 安装地址
     */
    public String url;

    // 更新日志
    public String changeLog;
}
