// FriendsFirst cloud code: messagePush sends a chat push to every installation of params.userId.
Parse.Cloud.define('messagePush', async (request) => {
  const { alert, userId, badge, sound, type } = request.params;
  const where = new Parse.Query(Parse.Installation);
  where.equalTo('userId', userId);
  await Parse.Push.send({ where, data: { alert, badge, sound, type } }, { useMasterKey: true });
  return 'sent';
});
