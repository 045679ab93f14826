// Stand-in for the platform's IUpgradeService: work that runs when an application is upgraded.
package kd.bos.service.upgrade;

public interface IUpgradeService {
    UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}
