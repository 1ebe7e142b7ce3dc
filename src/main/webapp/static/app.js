/* 各页面共用：把表单或对象以表单参数 POST 到接口，返回 JSON；把 JSON 显示出来或填进表格 */
function api(url, data) {
    var body = data instanceof HTMLFormElement ? new URLSearchParams(new FormData(data)) : new URLSearchParams(data || {});
    return fetch(url, {method: 'POST', body: body, headers: {'X-Requested-With': 'XMLHttpRequest'}})
        .then(function (r) { return r.json(); })
        .then(function (res) { show(res); return res; });
}

function show(res) {
    var out = document.getElementById('out');
    if (out) out.textContent = JSON.stringify(res, null, 2);
}

/* rows 为对象数组，cols 为要显示的键；缺省时显示第一行的全部键 */
function fillTable(id, rows, cols) {
    var table = document.getElementById(id);
    rows = rows || [];
    cols = cols || (rows.length ? Object.keys(rows[0]) : []);
    var html = '<tr>' + cols.map(function (c) { return '<th>' + c + '</th>'; }).join('') + '</tr>';
    rows.forEach(function (row) {
        html += '<tr>' + cols.map(function (c) {
            var v = row[c];
            return '<td>' + (v === null || v === undefined ? '' : (typeof v === 'object' ? JSON.stringify(v) : v)) + '</td>';
        }).join('') + '</tr>';
    });
    table.innerHTML = html;
}

/* 以表单查询分页接口，结果（Result.data 为 Pagination 或数组）填进表格 */
function search(url, form, tableId, cols) {
    return api(url, form).then(function (res) {
        var data = res.data || {};
        fillTable(tableId, Array.isArray(data) ? data : data.list, cols);
        return res;
    });
}
