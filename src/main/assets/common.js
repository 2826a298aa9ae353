// Fills every element that names a label in data-lang with the text from $android.onGetLang().
function applyLang() {
    var lang = JSON.parse($android.onGetLang());
    document.querySelectorAll('[data-lang]').forEach(function (el) {
        el.textContent = lang[el.getAttribute('data-lang')];
    });
}
