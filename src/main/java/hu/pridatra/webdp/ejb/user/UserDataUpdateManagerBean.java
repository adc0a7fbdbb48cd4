/*
 * Applies a caller-supplied change to a user's UserData record inside a bean-managed transaction,
 * retrying when a concurrent save causes an optimistic lock conflict. init looks up the
 * UserTransaction and the cache. updateUserData loads or creates the record, runs the update
 * callback, then saves and flushes. It then commits and stores the saved record in the cache,
 * keyed by user id.
 */
package hu.pridatra.webdp.ejb.user;

import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.cache.WebdpCache;
import hu.pridatra.webdp.api.cache.WebdpCacheManager;
import hu.pridatra.webdp.ejb.core.CrudManager;
import hu.pridatra.webdp.model.statemachine.DefaultStateMachine;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.model.user.UserData;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.EntityUtils;

import javax.annotation.PostConstruct;
import javax.ejb.EJB;
import javax.ejb.EJBException;
import javax.ejb.Stateless;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.naming.InitialContext;
import javax.persistence.OptimisticLockException;
import javax.transaction.UserTransaction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
@TransactionManagement(TransactionManagementType.BEAN)
public class UserDataUpdateManagerBean {

  private static final Logger LOG = LoggerFactory.getLogger(UserManagerBean.class);

  private UserTransaction tx;

  @EJB
  private WebdpCacheManager cacheManager;
  @EJB
  private CrudManager crudManager;

  private WebdpCache<Object, Object> userDataCacheByUserId;

  @PostConstruct
  private void init() {
    userDataCacheByUserId = cacheManager.getCache("UserData cahce by user id");
    try {
      // Looked up from JNDI because the bean manages its own transactions.
      tx = (UserTransaction) new InitialContext().lookup("java:comp/UserTransaction");
    } catch (Exception e) {
      throw new BaseException(e);
    }
  }

  /**
   * Applies {@code userDataUpdate} to the user data of {@code user} in its own transaction, retrying on
   * optimistic lock conflicts.
   */
  public UserData updateUserData(User user, UserManagerBean.UserDataUpdate userDataUpdate) {
    try {
      while (true) {
        // Each attempt starts a fresh transaction and reloads the row, so a retry sees the data
        // the conflicting writer committed.
        tx.begin();
        UserData userData =
            crudManager.runJPQLQueryWithSingleResult("select data from UserData data where data.user = ?1",
                UserData.class, new Object[]{user});
        // With no stored record, a new unsaved one is built; otherwise the loaded record is
        // attached to the user.
        if (userData == null) {
          userData = createNewUserData(user);
        } else {
          user.setUserData(userData);
        }
        UserData persistedUserData;
        try {
          persistedUserData = saveUserData(userDataUpdate.update(userData), user.getId(),
              new MethodExecutionContext(User.SYSTEM_USER));
        } catch (OptimisticLockException oe) {
          LOG.warn("Userdata update conflict occurred. UserData(id=" + userData.getId() + ")");
          tx.rollback();
          continue;
        }
        tx.commit();
        // The cache is written only after commit, so it never receives data from a rolled-back
        // attempt.
        userDataCacheByUserId.put(user.getId(), persistedUserData);
        return userData;
      }
    } catch (Exception e) {
      // Any other failure, including one from begin or commit, is wrapped in EJBException.
      throw new EJBException(e);
    }
  }

  private UserData createNewUserData(User user) {
    Assert.notNull(user);
    UserData userData = new UserData();
    userData.setUser(user);
    // New records start in CREATED state, with 'create' as the last transition.
    userData.setState(DefaultStateMachine.Status.CREATED.name());
    userData.setLastTransition("create");
    return userData;
  }

  private UserData saveUserData(UserData userData, Long userId, MethodExecutionContext executionContext) {
    Assert.notNull(userData);
    Assert.notNull(userId);
    Assert.notNull(executionContext);
    // The settings map is turned into XML before saving, so the stored XML includes any map
    // changes made by the update callback.
    userData.setCustomSettingsXml(EntityUtils.toXml(userData.getCustomSettingsMap()));
    UserData persistedUserData = crudManager.save(userData, executionContext);
    // Flushing forces the write now, so an optimistic lock conflict is thrown inside
    // updateUserData's catch rather than at commit.
    crudManager.getEntityManager().flush();
    // The caller updates the cache after it commits.
    return persistedUserData;

  }

}
