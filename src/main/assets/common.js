// Shared by the app's pages: query parameters, JSON from the shop's servers, and the native bridge.
function param(name) {
  var m = new RegExp('[?&]' + name + '=([^&#]*)').exec(location.search);
  return m ? decodeURIComponent(m[1].replace(/\+/g, ' ')) : '';
}
function getJson(url, done) {
  var xhr = new XMLHttpRequest();
  xhr.onload = function () { done(JSON.parse(xhr.responseText)); };
  xhr.open('GET', url);
  xhr.send();
}
function item(html, href) {
  var li = document.createElement('li');
  li.innerHTML = href ? '<a href="' + href + '">' + html + '</a>' : html;
  document.getElementById('list').appendChild(li);
}
