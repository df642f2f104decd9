// What the app calls on every page: the auth result and a push that arrives while the page shows.
function show(text) { document.getElementById('message').textContent = text; }
function authSuccess(name, birth, gender, phone) { show(name + ' ' + birth + ' ' + gender + ' ' + phone); }
function onPush(push) { show(push.alertMsg || JSON.stringify(push)); }
