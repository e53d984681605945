// Stand-in server, part 3 (loaded by server.js): channels with posts, likes, join requests and unread
// counts, comments, profile posts, stories with views, likes, polls and questions, the activity feed, and
// support tickets.
'use strict';

module.exports = function part3(api) {
  const { route, users, account, HttpError, push, putObject, nextId, now } = api;

  // -- activity feed (delivered live as story_activity frames too) ------------------------------
  const activity = new Map(); // userId -> [item]
  function notify(toUserId, from, fields) {
    if (!toUserId || toUserId === from.id) return;
    const item = { id: nextId('a'), createdAt: now(), userId: from.id, username: from.username, avatarUrl: from.avatarUrl, ...fields };
    if (!activity.has(toUserId)) activity.set(toUserId, []);
    activity.get(toUserId).unshift(item);
    push(toUserId, { event: 'story_activity', item });
  }
  route('GET', /^\/api\/activity$/, (ctx) => ({ items: (activity.get(ctx.user.id) || []).slice(0, 100) }));

  // -- channels -----------------------------------------------------------------------------------
  const channels = new Map();
  const member = (c, uid) => c.members.has(uid);
  function channelJson(c, uid) {
    const last = c.posts[c.posts.length - 1];
    const read = Number(c.reads.get(uid) || 0);
    return {
      id: c.id, name: c.name, username: c.username, avatarUrl: c.avatarUrl, adminUserId: c.admin, adminUserIds: [c.admin],
      memberUserIds: [...c.members], isMember: member(c, uid), isPrivate: c.isPrivate, joinRequested: c.requests.has(uid),
      joinRequestCount: c.admin === uid ? c.requests.size : 0, commentsEnabled: c.commentsEnabled,
      unreadCount: member(c, uid) ? c.posts.filter((p) => Number(p.id) > read).length : 0,
      lastMessage: last?.text || '', lastMessageAt: last?.createdAt || '', lastMessageKind: last?.kind || '', lastMessageFileName: '',
    };
  }
  const postJson = (p, uid) => ({ id: p.id, text: p.text, kind: p.kind, createdAt: p.createdAt, fromUserId: p.from,
    likeCount: p.likes.size, likedByMe: p.likes.has(uid), commentCount: p.comments.length, viewCount: p.views.size });
  function channel(id) {
    const c = channels.get(id);
    if (!c) throw new HttpError(404, 'Канал не найден');
    return c;
  }
  function admin(c, uid) {
    if (c.admin !== uid) throw new HttpError(403, 'Нет доступа');
    return c;
  }
  function readable(c, uid) {
    if (c.isPrivate && !member(c, uid)) throw new HttpError(403, 'Канал закрыт');
    return c;
  }
  route('GET', /^\/api\/channels$/, (ctx) => ({ channels: [...channels.values()].filter((c) => member(c, ctx.user.id)).map((c) => channelJson(c, ctx.user.id)) }));
  route('GET', /^\/api\/channels\/unread$/, (ctx) => {
    const unread = {};
    for (const c of channels.values()) if (member(c, ctx.user.id)) unread[c.id] = channelJson(c, ctx.user.id).unreadCount;
    return { unread };
  });
  route('GET', /^\/api\/channels\/search$/, (ctx) => {
    const q = String(ctx.query.get('q') || '').trim().toLowerCase().replace(/^\*/, '');
    return { channels: q ? [...channels.values()].filter((c) => c.name.toLowerCase().includes(q) || c.username.includes(q)).map((c) => channelJson(c, ctx.user.id)) : [] };
  });
  route('GET', /^\/api\/channels\/by-username\/([^/]+)$/, (ctx, name) => {
    const c = [...channels.values()].find((x) => x.username === name.toLowerCase().replace(/^\*/, ''));
    if (!c) throw new HttpError(404, 'Канал не найден');
    return { channel: channelJson(c, ctx.user.id) };
  });
  route('GET', /^\/api\/channels\/([^/]+)$/, (ctx, id) => ({ channel: channelJson(channel(id), ctx.user.id) }));
  route('POST', /^\/api\/channels$/, (ctx) => {
    const name = String(ctx.body.name || '').trim();
    if (!name) throw new HttpError(400, 'Введите название канала');
    const id = nextId('ch');
    const c = { id, name, username: id, avatarUrl: '', admin: ctx.user.id, isPrivate: !!ctx.body.isPrivate, commentsEnabled: true,
      members: new Set([ctx.user.id]), requests: new Set(), reads: new Map(), posts: [] };
    channels.set(id, c);
    return { channel: channelJson(c, ctx.user.id) };
  });
  route('PUT', /^\/api\/channels\/([^/]+)$/, (ctx, id) => {
    const c = admin(channel(id), ctx.user.id);
    const b = ctx.body;
    const name = String(b.name || '').trim();
    if (!name) throw new HttpError(400, 'Введите название канала');
    const username = String(b.username || '').trim().toLowerCase().replace(/^\*/, '') || c.username;
    if ([...channels.values()].some((x) => x !== c && x.username === username)) throw new HttpError(409, 'Это имя уже занято');
    Object.assign(c, { name, username, isPrivate: !!b.isPrivate, commentsEnabled: b.commentsEnabled !== false });
    return { channel: channelJson(c, ctx.user.id) };
  });
  route('DELETE', /^\/api\/channels\/([^/]+)$/, (ctx, id) => { channels.delete(admin(channel(id), ctx.user.id).id); return {}; });
  route('POST', /^\/api\/channels\/([^/]+)\/join$/, (ctx, id) => {
    const c = channel(id);
    const me = ctx.user;
    if (!member(c, me.id)) {
      if (c.isPrivate) {
        c.requests.add(me.id);
        notify(c.admin, me, { type: 'channel_join_request', channelId: c.id, channelName: c.name });
      } else c.members.add(me.id);
    }
    return { channel: channelJson(c, me.id) };
  });
  route('DELETE', /^\/api\/channels\/([^/]+)\/join$/, (ctx, id) => { channel(id).requests.delete(ctx.user.id); return {}; });
  route('POST', /^\/api\/channels\/([^/]+)\/leave$/, (ctx, id) => {
    const c = channel(id);
    if (c.admin === ctx.user.id) throw new HttpError(400, 'Владелец не может покинуть канал');
    c.members.delete(ctx.user.id);
    return {};
  });
  route('POST', /^\/api\/channels\/([^/]+)\/read$/, (ctx, id) => {
    const c = channel(id);
    const last = c.posts[c.posts.length - 1];
    if (last) { c.reads.set(ctx.user.id, last.id); last.views.add(ctx.user.id); }
    return {};
  });
  route('GET', /^\/api\/channels\/([^/]+)\/messages$/, (ctx, id) => {
    const c = readable(channel(id), ctx.user.id);
    const limit = Math.max(1, Math.min(100, Number(ctx.query.get('limit') || 40)));
    const cursor = Number(ctx.query.get('cursor') || 0);
    const older = c.posts.filter((p) => !cursor || Number(p.id) < cursor).reverse();
    const page = older.slice(0, limit);
    const hasMore = older.length > limit;
    return { messages: page.map((p) => postJson(p, ctx.user.id)), has_more: hasMore, next_cursor: hasMore ? page[page.length - 1].id : null };
  });
  route('POST', /^\/api\/channels\/([^/]+)\/messages$/, (ctx, id) => {
    const c = channel(id);
    if (c.admin !== ctx.user.id) throw new HttpError(403, 'Публиковать может только администратор');
    const text = String(ctx.body.text || '').trim();
    if (!text) throw new HttpError(400, 'Пустой пост');
    const p = { id: nextId(), from: ctx.user.id, text, kind: 'text', createdAt: now(), likes: new Set(), views: new Set(), comments: [] };
    c.posts.push(p);
    for (const uid of c.members) {
      push(uid, { event: 'channel_new', channelId: c.id, message: { id: p.id, createdAt: p.createdAt, fromUserId: p.from, kind: p.kind, text: p.text } });
    }
    return { message: postJson(p, ctx.user.id) };
  });
  route('POST', /^\/api\/channels\/([^/]+)\/messages\/([^/]+)\/like$/, (ctx, id, postId) => {
    const c = readable(channel(id), ctx.user.id);
    const p = post(c, postId);
    if (p.likes.has(ctx.user.id)) p.likes.delete(ctx.user.id);
    else { p.likes.add(ctx.user.id); notify(c.admin, ctx.user, { type: 'channel_like', channelId: c.id, channelName: c.name, messageId: p.id }); }
    return { liked: p.likes.has(ctx.user.id), likeCount: p.likes.size };
  });

  function post(c, postId) {
    const p = c.posts.find((x) => x.id === postId);
    if (!p) throw new HttpError(404, 'Пост не найден');
    return p;
  }
  route('GET', /^\/api\/channels\/([^/]+)\/messages\/([^/]+)\/comments$/, (ctx, id, postId) => ({
    comments: post(readable(channel(id), ctx.user.id), postId).comments,
  }));
  route('POST', /^\/api\/channels\/([^/]+)\/messages\/([^/]+)\/comments$/, (ctx, id, postId) => {
    const c = readable(channel(id), ctx.user.id);
    if (!c.commentsEnabled) throw new HttpError(403, 'Комментарии отключены');
    const text = String(ctx.body.text || '').trim();
    if (!text) throw new HttpError(400, 'Пустой комментарий');
    const comment = { id: nextId('cm'), userId: ctx.user.id, username: ctx.user.username, avatarUrl: ctx.user.avatarUrl, text, createdAt: now() };
    post(c, postId).comments.push(comment);
    return { comment };
  });

  // -- profile posts ------------------------------------------------------------------------------
  const profilePosts = new Map();
  route('POST', /^\/api\/profile-posts$/, (ctx) => {
    const b = ctx.body;
    const photos = Array.isArray(b.photosBase64) ? b.photosBase64 : [];
    const caption = String(b.caption || '').trim();
    if (!caption && !photos.length) throw new HttpError(400, 'Пустой пост');
    const p = { id: nextId('pp'), userId: ctx.user.id, username: ctx.user.username, avatarUrl: ctx.user.avatarUrl, caption,
      layout: String(b.layout || ''), createdAt: now(), likes: new Set(),
      media: photos.map((photo) => ({ url: putObject(Buffer.from(photo, 'base64'), 'image/jpeg', ctx.user.id, 'post.jpg') })) };
    profilePosts.set(p.id, p);
    return { post: { ...p, likes: undefined, likeCount: 0, likedByMe: false } };
  });
  route('GET', /^\/api\/profile-posts\/feed$/, (ctx) => ({
    posts: [...profilePosts.values()].map((p) => ({ ...p, likes: undefined, likeCount: p.likes.size, likedByMe: p.likes.has(ctx.user.id) })),
  }));
  route('POST', /^\/api\/profile-posts\/([^/]+)\/like$/, (ctx, id) => {
    const p = profilePosts.get(id);
    if (!p) throw new HttpError(404, 'Пост не найден');
    if (p.likes.has(ctx.user.id)) p.likes.delete(ctx.user.id); else p.likes.add(ctx.user.id);
    return { liked: p.likes.has(ctx.user.id), likeCount: p.likes.size };
  });

  // -- stories ------------------------------------------------------------------------------------
  const stories = new Map();
  const notifyModes = new Map(); // viewerId -> Map(authorId -> mode)
  const live = (s) => Date.parse(s.expiresAt) > Date.now();
  const storyJson = (s, uid) => ({ id: s.id, userId: s.userId, mediaUrl: s.mediaUrl, mediaType: s.mediaType, createdAt: s.createdAt,
    expiresAt: s.expiresAt, viewed: s.views.has(uid), liked: s.likes.has(uid), textOverlays: s.overlays, filterName: s.filterName });
  function story(id) {
    const s = stories.get(id);
    if (!s || !live(s)) throw new HttpError(404, 'История не найдена');
    return s;
  }
  route('POST', /^\/api\/stories$/, (ctx) => {
    const b = ctx.body;
    if (!b.mediaBase64) throw new HttpError(400, 'Нет файла истории');
    const video = b.mediaType === 'video';
    let overlays = [];
    try { overlays = b.overlays ? JSON.parse(b.overlays) : []; } catch { throw new HttpError(400, 'Неверные наклейки'); }
    const s = { id: nextId('s'), userId: ctx.user.id, mediaType: video ? 'video' : 'photo',
      mediaUrl: putObject(Buffer.from(b.mediaBase64, 'base64'), video ? 'video/mp4' : 'image/jpeg', ctx.user.id, video ? 'story.mp4' : 'story.jpg'),
      createdAt: now(), expiresAt: new Date(Date.now() + 24 * 3600e3).toISOString(), overlays: Array.isArray(overlays) ? overlays : [],
      filterName: String(b.filterName || ''), views: new Set(), likes: new Set(), polls: new Map() };
    stories.set(s.id, s);
    return { story: storyJson(s, ctx.user.id) };
  });
  route('GET', /^\/api\/stories\/mine$/, (ctx) => ({ stories: [...stories.values()].filter((s) => s.userId === ctx.user.id && live(s)).map((s) => storyJson(s, ctx.user.id)) }));
  route('GET', /^\/api\/stories\/feed$/, (ctx) => {
    const me = ctx.user.id;
    const groups = new Map();
    for (const s of stories.values()) {
      const author = users.get(s.userId);
      if (!live(s) || s.userId === me || !author || author.blocks.has(me)) continue;
      if (!groups.has(s.userId)) groups.set(s.userId, { userId: author.id, username: author.username, avatarUrl: author.avatarUrl, stories: [] });
      groups.get(s.userId).stories.push(storyJson(s, me));
    }
    return { feed: [...groups.values()] };
  });
  route('GET', /^\/api\/stories\/notify$/, (ctx) => {
    const modes = notifyModes.get(ctx.user.id) || new Map();
    const people = new Set([...ctx.user.contacts, ...[...stories.values()].filter(live).map((s) => s.userId), ...modes.keys()]);
    people.delete(ctx.user.id);
    const rows = [...people].filter((id) => users.has(id)).map((id) => {
      const u = users.get(id);
      return { userId: u.id, username: u.username, avatarUrl: u.avatarUrl, mode: modes.get(id) || 'silent' };
    });
    return { enabled: rows.filter((r) => r.mode !== 'off'), disabled: rows.filter((r) => r.mode === 'off') };
  });
  route('PUT', /^\/api\/stories\/notify\/([^/]+)$/, (ctx, author) => {
    const mode = String(ctx.body.mode || '');
    if (!['sound', 'silent', 'off'].includes(mode)) throw new HttpError(400, 'Неизвестный режим');
    account(author);
    if (!notifyModes.has(ctx.user.id)) notifyModes.set(ctx.user.id, new Map());
    notifyModes.get(ctx.user.id).set(author, mode);
    return {};
  });
  route('GET', /^\/api\/stories\/([^/]+)$/, (ctx, id) => ({ story: storyJson(story(id), ctx.user.id) }));
  route('DELETE', /^\/api\/stories\/([^/]+)$/, (ctx, id) => {
    const s = story(id);
    if (s.userId !== ctx.user.id) throw new HttpError(403, 'Нет доступа');
    stories.delete(id);
    return {};
  });
  route('POST', /^\/api\/stories\/([^/]+)\/view$/, (ctx, id) => {
    const s = story(id);
    if (s.userId !== ctx.user.id) s.views.add(ctx.user.id); // the author's own look is no view
    return {};
  });
  route('POST', /^\/api\/stories\/([^/]+)\/like$/, (ctx, id) => {
    const s = story(id);
    if (s.likes.has(ctx.user.id)) s.likes.delete(ctx.user.id);
    else { s.likes.add(ctx.user.id); notify(s.userId, ctx.user, { type: 'like', storyMediaUrl: s.mediaUrl }); }
    return { liked: s.likes.has(ctx.user.id) };
  });
  route('GET', /^\/api\/stories\/([^/]+)\/counts$/, (ctx, id) => {
    const s = story(id);
    if (s.userId !== ctx.user.id) throw new HttpError(403, 'Нет доступа');
    return { views: s.views.size, likes: s.likes.size };
  });
  const tally = (s, pollId, uid) => {
    const votes = s.polls.get(pollId) || new Map();
    const counts = {};
    for (const option of votes.values()) counts[option] = (counts[option] || 0) + 1;
    return { counts, myVote: votes.has(uid) ? votes.get(uid) : null };
  };
  const poll = (s, pollId) => {
    if (!s.overlays.some((o) => String(o.id) === pollId && o.kind === 'poll')) throw new HttpError(404, 'Опрос не найден');
    if (!s.polls.has(pollId)) s.polls.set(pollId, new Map());
    return s.polls.get(pollId);
  };
  route('GET', /^\/api\/stories\/([^/]+)\/polls\/([^/]+)$/, (ctx, id, pollId) => { const s = story(id); poll(s, pollId); return tally(s, pollId, ctx.user.id); });
  route('POST', /^\/api\/stories\/([^/]+)\/polls\/([^/]+)$/, (ctx, id, pollId) => {
    const s = story(id);
    const votes = poll(s, pollId);
    if (!votes.has(ctx.user.id)) {
      votes.set(ctx.user.id, Number(ctx.body.option) || 0);
      notify(s.userId, ctx.user, { type: 'poll', storyMediaUrl: s.mediaUrl, pollOption: String(ctx.body.option) });
    }
    return tally(s, pollId, ctx.user.id);
  });
  route('POST', /^\/api\/stories\/([^/]+)\/questions\/([^/]+)$/, (ctx, id) => {
    const s = story(id);
    const text = String(ctx.body.text || '').trim();
    if (!text) throw new HttpError(400, 'Пустой ответ');
    notify(s.userId, ctx.user, { type: 'question', storyMediaUrl: s.mediaUrl, answer: text });
    return {};
  });

  // -- support tickets ----------------------------------------------------------------------------
  const tickets = [];
  route('POST', /^\/api\/support\/tickets$/, (ctx) => {
    const b = ctx.body;
    if (!b.kind) throw new HttpError(400, 'Не указан тип обращения');
    const ticket = { id: nextId('t'), userId: ctx.user.id, createdAt: now(), ...b, attachmentBase64: undefined,
      attachmentSize: b.attachmentBase64 ? Buffer.from(b.attachmentBase64, 'base64').length : 0 };
    tickets.push(ticket);
    return { id: ticket.id };
  });
};
